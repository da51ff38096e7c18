/*
 * Declares no methods; it serves only as the type that FooConfig's bean exposes.
 */
package com.peldeza.springdata;

public interface FooService {
}

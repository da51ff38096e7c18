package com.acme.policy

class Broken {

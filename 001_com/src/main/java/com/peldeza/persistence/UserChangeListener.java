package com.peldeza.persistence;

/**
 * Callback for code that must react after a stored user has been changed.
 */
public interface UserChangeListener
{
/**
 * called when a user object is changed
 * @param userId id of the user being changed
 */
    void userChanged(String userId);
}

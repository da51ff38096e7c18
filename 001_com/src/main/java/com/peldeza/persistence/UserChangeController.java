/*
 * Keeps listeners in registration order and, on each fired change, calls every one with the
 * changed user's id.
 */
package com.peldeza.persistence;

import com.peldeza.persistence.domain.User;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Tells every registered {@link UserChangeListener} that a stored user has changed.
 */
@Component
public class UserChangeController {
    private static final Logger log = LoggerFactory.getLogger(UserChangeController.class);
    /**
     * Iteration works on a snapshot, so a listener added during a firing is not called in that
     * loop and firing needs no lock.
     */
    private final List<UserChangeListener> listeners = new CopyOnWriteArrayList<>();

    public void addChangeListener(UserChangeListener userChangeListener) {
        listeners.add(userChangeListener);
    }

    public void fireUserChangedEvent(User user) {
        log.debug("user changed: {}", user.getId());
        // A listener that throws ends the loop, so the listeners after it are not told.
        for (UserChangeListener listener : listeners) {
            listener.userChanged(user.getId());
        }
    }
}

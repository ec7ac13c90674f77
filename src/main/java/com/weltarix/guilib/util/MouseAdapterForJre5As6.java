package com.weltarix.guilib.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * jre 5 and jre 6 have different signature of the mouse adpater.
 * we use this adapter which is composite from mouse event and mouse motion
 * event for jre 5 and jre 6.
 *
 */
public class MouseAdapterForJre5As6 extends MouseAdapter implements MouseMotionListener {


    /**
     * {@inheritDoc}
     */
    public void mouseDragged(MouseEvent event) {
    // nothing to do here
    }

    /**
     * {@inheritDoc}
     */
    public void mouseMoved(MouseEvent event) {
    // nothing to do here
    }
}

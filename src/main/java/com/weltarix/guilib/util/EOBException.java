package com.weltarix.guilib.util;

import java.io.IOException;

/**
 * Thrown when a packet header carries the -2 end-of-block mark.
 */
public class EOBException extends IOException {
    private static final long serialVersionUID = 1L;
}

/*
 * Checked IOException that signals a servlet source was not ready to read.
 */
package com.peldavik.s3.auth;

import java.io.IOException;

public class NotReadyException extends IOException
{
    private static final long serialVersionUID = 1L;
}

/*
 * Constant names are passed as JCA algorithm names to Mac.getInstance.
 */
package com.peldavik.s3.auth;

enum HmacAlgorithm {
    HmacSHA1, HmacSHA256
}

/*
 * Implements OpenResponseHook with only its default methods, so responses pass through unchanged.
 */
package com.peldavik.client;

class DefaultOpenResponseHook implements OpenResponseHook {}

/*
 * Names the two kinds of principal, USER and GROUP, within this package.
 */
package com.peldavik.metadata;

enum PrincipalType {
    USER, GROUP
}

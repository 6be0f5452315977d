/*
 * Package-private marker interface with no methods.
 */
package com.fsn.cauly.blackdragoncore.webbridge;

interface DialogOwner {
}

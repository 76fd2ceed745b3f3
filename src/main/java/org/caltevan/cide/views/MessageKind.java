/*
 * Lists five kinds of message: note, warning, skip, error and mark.
 */
package org.caltevan.cide.views;

public enum MessageKind {
	note, warning, skip, error, mark
}

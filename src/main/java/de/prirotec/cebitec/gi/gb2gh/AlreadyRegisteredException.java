/*
 * Checked exception the parser throws when a feature type already has a registered callback.
 */
package de.prirotec.cebitec.gi.gb2gh;

class AlreadyRegisteredException extends Exception {

	private static final long serialVersionUID = 1L;

	public AlreadyRegisteredException(String msg) {
		super(msg);
	}

}

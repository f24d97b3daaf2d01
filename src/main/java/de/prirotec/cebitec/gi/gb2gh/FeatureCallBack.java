package de.prirotec.cebitec.gi.gb2gh;

/**
 * Listener for one feature type; the parser passes its single shared iterator on every call,
 * positioned at the feature's first qualifier.
 */
public interface FeatureCallBack {

	/**
	 * Every CallBack has to implement this method which is called by the
	 * GenbankFeatureParser instance, when a matching record was found in the
	 * genbank file.
	 * 
	 * @param location
	 *            The location within the DNA string where the feature starts
	 * @param recordIt
	 *            A Feature that can be iterated over.
	 */
	void callBack(String location, GenbankFeatureIterator recordIt);

}

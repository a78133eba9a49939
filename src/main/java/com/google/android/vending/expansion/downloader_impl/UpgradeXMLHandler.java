/*
 * Collects the attributes of each "obsolete" element met during SAX parsing into five parallel
 * lists, so index i in every list describes the same element.
 */
package com.google.android.vending.expansion.downloader_impl;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class UpgradeXMLHandler extends DefaultHandler {

	public final ArrayList<String> upgradeVersionCode = new ArrayList<String>();

	public final ArrayList<String> upgradeVersionName = new ArrayList<String>();

	public final ArrayList<String> upgradeURL = new ArrayList<String>();

	public final ArrayList<String> upgradeFrequency = new ArrayList<String>();

	public final ArrayList<String> upgradeMessage = new ArrayList<String>();

	@Override
	public void startElement(final String uri, final String localName, final String name, final Attributes attributes)
			throws SAXException {
		if (localName.equals("obsolete")) {
			upgradeVersionCode.add(attributes.getValue("versionCode"));
			upgradeVersionName.add(attributes.getValue("versionName"));
			upgradeURL.add(attributes.getValue("upgradeURL"));
			
			// "nag" is read only when "frequency" is absent. A missing attribute adds null rather
			// than being skipped, which keeps the five lists the same length.
			String temp = attributes.getValue("frequency");
			
			if (temp == null) {
				temp = attributes.getValue("nag");
			}
			upgradeFrequency.add(temp);
			
			upgradeMessage.add(attributes.getValue("message"));
		}
	}
}

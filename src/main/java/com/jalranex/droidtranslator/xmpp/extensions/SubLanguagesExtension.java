/*
 * Wraps a list of language strings given at construction and renders it as a subLanguages element
 * with one subLanguage child per entry, in list order, under the element name vCard in the
 * vcard-temp namespace. The constructor stores the list reference itself, so later changes to that
 * list show up in the next toXML call.
 */
package com.jalranex.droidtranslator.xmpp.extensions;

import java.util.List;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

public class SubLanguagesExtension implements ExtensionElement {
	public static final String NAMESPACE = "vcard-temp";
	public static final String ELEMENT = "vCard";
	private List<String> mListSubLanguages;

	public SubLanguagesExtension(List<String> paramListSubLanguages) {
		mListSubLanguages = paramListSubLanguages;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public CharSequence toXML() {

		StringBuilder xmlSubLanguages = new StringBuilder("");
		xmlSubLanguages.append("<subLanguages>");
		// An empty list yields the bare pair <subLanguages></subLanguages>. Each entry is
		// XML-escaped, so ["en", "fr"] gives
		// <subLanguages><subLanguage>en</subLanguage><subLanguage>fr</subLanguage></subLanguages>.
		for( int i = 0; i < mListSubLanguages.size(); i++)
		{
			xmlSubLanguages.append("<subLanguage>");
			xmlSubLanguages.append(StringUtils.escapeForXml(mListSubLanguages.get(i)));
			xmlSubLanguages.append("</subLanguage>");
		}
		xmlSubLanguages.append("</subLanguages>");

		return xmlSubLanguages.toString();
	}

	public List<String> getListSubLanguages() {
		return mListSubLanguages;
	}

}

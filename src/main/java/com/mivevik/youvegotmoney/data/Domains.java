/*
 * Holds the saved domains as a list of Domain entries plus a parallel list of their keys.
 * addDomain and removeDomain change both lists together, and fromJSON rebuilds both from a parsed
 * JSON array. Entries are found by name or by a key's position, and a failed lookup returns a
 * fresh empty Domain instead of null; toJSON writes only the Domain list.
 */
package com.mivevik.youvegotmoney.data;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Domains {

	private List<String> mKeys = new ArrayList<String>();
	private List<Domain> mDomains = new ArrayList<Domain>();

	public Domain addDomain(String domain, String key) {
		Domain d = new Domain();
		// A name already present is not added again, and the returned Domain is then a new object
		// with null name and key.
		for (Domain dom : mDomains) {
			if (dom.name.equals(domain))
				return d;
		}
		mKeys.add(key);
		d.name = domain;
		d.key = key;
		d.notifications = 0;
		mDomains.add(d);
		return d;
	}

	public List<Domain> getDomains() {
		return mDomains;
	}

	public Domain getDomain(int position) {
		Domain d = new Domain();
		for (Domain dom : mDomains) {
			// Position indexes the key list, and the first Domain with that key is returned; a
			// position outside mKeys throws IndexOutOfBoundsException.
			if (mKeys.get(position).equals(dom.key)) {
				d = dom;
				break;
			}
		}
		return d;
	}
	
	public Domain getDomain(String domain) {
		Domain d = new Domain();
		for (Domain dom : mDomains) {
			if (dom.name.equals(domain)) {
				d = dom;
				break;
			}
		}
		return d;
	}

	public void removeDomain(Domain domain) {
		int position = mKeys.indexOf(domain.key);
		if (position > -1)
			mKeys.remove(position);
		// Domain does not override equals, so indexOf finds only the very instance held in this
		// list.
		position = mDomains.indexOf(domain);
		if (position > -1)
			mDomains.remove(position);
	}

	public int size() {
		return mKeys.size();
	}

	public void fromJSON(String jsonList) {
		ObjectMapper mapper = new ObjectMapper();
		List<String> keys = new ArrayList<String>();

		try {
			// If parsing throws, this assignment and the mKeys rebuild below are skipped, leaving
			// both lists as they were.
			mDomains = mapper.readValue(jsonList,
					mapper.getTypeFactory().constructCollectionType(List.class, Domain.class));

			for (Domain domain : mDomains) {
				keys.add(domain.key);
			}
			mKeys = keys;
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String toJSON() {
		String jsonList = null;
		ObjectMapper mapper = new ObjectMapper();
		try {
			jsonList = mapper.writeValueAsString(mDomains);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}

		// Null when serialisation failed.
		return jsonList;
	}
}

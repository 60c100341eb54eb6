/*
 * A named, versioned catalog that holds an ordered list of integer-keyed text entries, built up
 * one entry at a time through addEntry.
 */
package com.miraro.chatbot.entity;

import java.util.ArrayList;
import java.util.List;

public class Catalog {

	private String name;

	private String type;

	private String code;

	private String description;

	private int version;

	private List<CatalogEntry> entries;

	public int getVersion() {
		return this.version;
	}

	/**
	 * Creates the list on the first call, so getEntries returns null until an entry has been
	 * added; duplicate keys are kept as separate entries in call order.
	 */
	public void addEntry(int key, String value) {
		if (this.entries == null) {
			this.entries = new ArrayList<CatalogEntry>();
		}

		this.entries.add(new CatalogEntry(key, value));
	}

	public List<CatalogEntry> getEntries() {
		return this.entries;
	}

	public String getName() {
		return this.name;
	}

	public String getType() {
		return this.type;
	}

	public String getCode() {
		return this.code;
	}

	public Catalog(String name, String type, String code, String description,
			int version) {
		this.name = name;
		this.type = type;
		this.code = code;
		this.description = description;
		this.version = version;
	}

	/**
	 * A mutable entry; the no-argument constructor leaves id at 0 and text null for callers that
	 * fill it through the setters.
	 */
	public static class CatalogEntry {
		private int id;

		private String text;

		public int getId() {
			return this.id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public void setText(String text) {
			this.text = text;
		}

		public String getText() {
			return this.text;
		}

		public CatalogEntry() {

		}

		public CatalogEntry(int id, String text) {
			this.id = id;
			this.text = text;
		}
	}

}

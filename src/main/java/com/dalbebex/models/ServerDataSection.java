/*
 * Turns one JSON object describing a paged block of results into a section holding its name, its
 * item array and the paging figures total, offset and perPage. The static factory reads each key
 * only when present, so absent keys leave the name null, the counts at 0 and the data as an empty
 * array.
 */
package com.dalbebex.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerDataSection {
	
	public static final String KEY_SECTION_NAME = "name";
	public static final String KEY_SECTION_DATA = "data";
	public static final String KEY_SECTION_TOTAL = "total";
	public static final String KEY_SECTION_OFFSET = "offset";
	public static final String KEY_SECTION_PERPAGE = "perPage";
	
	private String _name;
	private int _total;
	private int _offset;
	private int _perPage;
	/**
	 * The constructor and the factory keep this non-null; getData returns this same array rather
	 * than a copy.
	 */
	private JSONArray _data;
	
	public ServerDataSection() {
		_data = new JSONArray();
	}
	
	public String getName() {
		return _name;
	}
	
	public JSONArray getData() {
		return _data;
	}
	
	public int getTotal() {
		return _total;
	}
	
	public int getOffset() {
		return _offset;
	}
	
	public int getPerPage() {
		return _perPage;
	}
	
	public static ServerDataSection getServerDataSectionFromJSON(JSONObject jsonObj) throws Exception {
		ServerDataSection serverDataSection = null;
		try {
			serverDataSection = new ServerDataSection();
			if(jsonObj.has(KEY_SECTION_NAME)) {
				serverDataSection._name = jsonObj.getString(KEY_SECTION_NAME);
			}
			if(jsonObj.has(KEY_SECTION_DATA)) {
				// A "data" value that is a single object makes getJSONArray throw, and the catch
				// wraps it into a one-element array, so {"data":{"id":1}} yields [{"id":1}]; any
				// other type throws again from getJSONObject.
				try {
					serverDataSection._data = jsonObj.getJSONArray(KEY_SECTION_DATA);
				} catch (JSONException e) {
					JSONObject objData = jsonObj.getJSONObject(KEY_SECTION_DATA);
					serverDataSection._data = new JSONArray();
					serverDataSection._data.put(objData);
				}
            }
			if(jsonObj.has(KEY_SECTION_OFFSET)) {
				serverDataSection._offset = jsonObj.getInt(KEY_SECTION_OFFSET);
            }
			if(jsonObj.has(KEY_SECTION_TOTAL)) {
				serverDataSection._total = jsonObj.getInt(KEY_SECTION_TOTAL);
            }
			if(jsonObj.has(KEY_SECTION_PERPAGE)) {
				serverDataSection._perPage = jsonObj.getInt(KEY_SECTION_PERPAGE);
            }
			
			if(serverDataSection._data == null) {
				serverDataSection._data = new JSONArray();
			}
		} catch (Exception ex) {
			throw ex;
		}
		return serverDataSection;
	}
	
}

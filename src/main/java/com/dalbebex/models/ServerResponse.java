/*
 * Parses the top-level JSON reply of a server call into a status code, a name, a map of named
 * string parameters and a map of data sections. The static factory reads each key only if present,
 * turns each params entry into a name/value pair and hands each sections entry to the section
 * parser. Callers then look sections up by name through getSection.
 */
package com.dalbebex.models;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerResponse {

	public static final String KEY_API_STATUS = "status";
	public static final String KEY_API_NAME = "name";
	public static final String KEY_API_PARAMS = "params";
	public static final String KEY_API_PARAMS_NAME = "name";
	public static final String KEY_API_PARAMS_VALUE = "value";
	public static final String KEY_API_SECTIONS = "sections";
	public static final String KEY_API_DATA = "data";
	
	/**
	 * Stays 0 when the reply has no "status" key.
	 */
	protected int _status;
	protected String _name;
	protected Map<String, String> _params;
	protected Map<String, ServerDataSection> _sections;
	
	public ServerResponse() {
		_params = new HashMap<String, String>();
		_sections = new HashMap<String, ServerDataSection>();
	}

	public int get_status() {
		return _status;
	}

	public String getName() {
		return _name;
	}
	
	public Map<String, String> getParams() {
		return _params;
	}
	
	public Map<String, ServerDataSection> getSections() {
		return _sections;
	}
	
	/**
	 * Returns null when no section of that name was parsed.
	 */
	public ServerDataSection getSection(String sectionName) {
		ServerDataSection retValue;
		if(_sections.containsKey(sectionName)) {
			retValue = _sections.get(sectionName);
		} else {
			retValue = null;
		}
		
		return retValue;
	}
	
	public static ServerResponse getServerResponseFromJSON(JSONObject jsonObj) throws Exception {
		ServerResponse serverResponse = null;
		try {
			serverResponse = new ServerResponse();
			if(jsonObj.has(ServerResponse.KEY_API_STATUS)) {
				serverResponse._status = jsonObj.getInt(ServerResponse.KEY_API_STATUS);
            }
			if(jsonObj.has(ServerResponse.KEY_API_NAME)) {
				serverResponse._name = jsonObj.getString(ServerResponse.KEY_API_NAME);
            }
			if(jsonObj.has(ServerResponse.KEY_API_PARAMS)) {
				JSONArray jsonParams = jsonObj.getJSONArray(ServerResponse.KEY_API_PARAMS);
				int jsonParamsLength = jsonParams.length();
				JSONObject jsonParam;
				// Each entry must be an object with string "name" and "value"; a repeated name
				// overwrites the earlier value, so two entries named "a" with values "1" then "2"
				// leave a=2.
				for(int i = 0; i < jsonParamsLength; i++) {
					jsonParam = jsonParams.getJSONObject(i);
					serverResponse._params.put(jsonParam.getString(ServerResponse.KEY_API_PARAMS_NAME), jsonParam.getString(ServerResponse.KEY_API_PARAMS_VALUE));
				}
            }
			if(jsonObj.has(ServerResponse.KEY_API_SECTIONS)) {
				JSONArray jsonSections = jsonObj.getJSONArray(ServerResponse.KEY_API_SECTIONS);
				ServerDataSection tempSection;
				int jsonSectionsLength = jsonSections.length();
				JSONObject jsonSection;
				// A malformed entry throws out of the loop, so the caller gets no partial
				// response.
				for(int i = 0; i < jsonSectionsLength; i++) {
					jsonSection = jsonSections.getJSONObject(i);
					tempSection = ServerDataSection.getServerDataSectionFromJSON(jsonSection);
					// A later section with the same name replaces the earlier one, and a section
					// without a name is stored under the null key.
					serverResponse._sections.put(tempSection.getName(), tempSection);
				}
            }
		} catch (Exception ex) {
			throw ex;
		}
		return serverResponse;
	}

}

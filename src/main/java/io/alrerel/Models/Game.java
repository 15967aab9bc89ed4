/*
 * Read-only accessors for a Parse "Game" row: four file columns (package, thumbnail, preview,
 * previewTrain) and text columns for label, name, version and endpoint.
 */
package io.alrerel.Models;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

@ParseClassName("Game")
public class Game extends ParseObject{

	public ParseFile getPackageFile(){
		return getParseFile("package");
	}
	
	public ParseFile getThumbnail(){
		return getParseFile("thumbnail");
	}
	
	public ParseFile getPreview(){
		return getParseFile("preview");
	}
	
	public String getLabel(){
		return getString("label");
	}
	
	public String getName(){
		return getString("name");
	}
	
	/**
	 * Reads the "version" column, not one named after the method.
	 */
	public String getPackageVersion(){
		return getString("version");
	}
	
	public String getEndpoint(){
		return getString("endpoint");
	}

    public ParseFile getPreviewTrain(){
        return getParseFile("previewTrain");
    }
}

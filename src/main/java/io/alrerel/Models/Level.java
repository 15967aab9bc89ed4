/*
 * Read-only Parse "Level" row giving a label and its max_xp value, 0 when unset.
 */
package io.alrerel.Models;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Level")
public class Level extends ParseObject{
	public int getMaxXP(){
		return getInt("max_xp");
	}

	public String getLabel(){
		return getString("label");
	}
}

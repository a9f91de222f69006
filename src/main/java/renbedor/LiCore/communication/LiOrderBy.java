/*
 * Collects sort columns as name and direction pairs in insertion order, renaming any field that
 * ends in LastUpdate to UT; for example, UserLastUpdate becomes UT.
 */
package renbedor.LiCore.communication;

import renbedor.LiCore.LiField;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LiOrderBy {
	public List<NameValuePair> list = new ArrayList<NameValuePair>();

	public void add(LiField field, String order) {
		String name = field.toString();
		if (name.endsWith("LastUpdate"))
		{
			name = "UT";
		}
		
		list.add(new BasicNameValuePair(name, order));
		
	}
}

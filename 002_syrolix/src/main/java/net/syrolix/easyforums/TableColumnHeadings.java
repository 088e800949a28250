/*
 * Holds a column name and label, set only by the constructor and exposed through getters.
 */
package net.syrolix.easyforums;

public class TableColumnHeadings
{
	private String name_m;
	private String label_m;
	
	/**
	 * Stores arguments unchecked, so null values pass through to the getters.
	 */
	public TableColumnHeadings(String name, String label)
	{
		this.name_m = name;
		this.label_m = label;
	}
	
	public String getName()
	{
		return name_m;
	}
	
	public String getLabel()
	{
		return label_m;
	}
}

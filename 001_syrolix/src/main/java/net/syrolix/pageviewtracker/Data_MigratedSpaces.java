/*
 * An Active Objects entity stored in table PVT_SpaceStatus, holding one row per indexed space key
 * with status strings for the ver5, ver2 and ver3 data.
 */
package net.syrolix.pageviewtracker;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Preload
@Table("PVT_SpaceStatus")
public interface Data_MigratedSpaces extends Entity {
	
	@Indexed
	public String getSpaceKey();
	public void setSpaceKey(String spaceKey);
	
	public String getVer5Data();
	public void setVer5Data(String status);
	
	public String getVer2Data();
	public void setVer2Data(String status);
	
	public String getVer3Data();
	public void setVer3Data(String status);
}

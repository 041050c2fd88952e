/*
 * A plain bean for one drilldown list entry, holding number, description, type and key strings,
 * each read and written through a matching getter and setter with no checks.
 */
package com.zentedor.mdcoder.dao.model;

	public class DrilldownListItem
	{
		public String number;
		public String desc;
		public String type;
		public String key;
		
		public String getDesc()
		{
			return desc;
		}
		public String getKey()
		{
			return this.key;
		}
		
		public String getNumber()
		{
			return number;
		}
			
		public String getType()
		{
			return type;	
		}	
	
		public void setDesc(String desc)
		{
			this.desc = desc;
		}
		public void setKey(String key)
		{
			this.key = key;
		}
		public void setNumber(String number)
		{
			this.number = number;	
		}
	
		public void setType(String type)
		{
			this.type = type;	
		}		
	}

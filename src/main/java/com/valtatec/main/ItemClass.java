/*
 * Plain holder of one item's ID, item and jump URLs, price and rate, all public and mutable.
 */
package com.valtatec.main;

public class ItemClass {
	
	
	public String NumID="";
	public String ItemUrl="";
	public String JumpUrl="";
	public double ItemPrice=0;
	public double ItemRate = 0.601;
	
	public boolean CheckUrl(){
		
		return true;		
	}
	
	public void GetItemApi(){
		
		
	}
		
	public String GetItemID(){		
		return NumID;		
	}

}

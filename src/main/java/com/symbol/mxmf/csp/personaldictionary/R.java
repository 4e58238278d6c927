package com.symbol.mxmf.csp.personaldictionary;

public final class R {

	public final static class string
	{
		public final static int app_name= 0x7f030000;
	}
	
	public final static class drawable
	{
		public final static int ic_launcher_keyboard = 0x7f020000;
	}
	
	public final static class attr {    }	

}

package com.ralvatec.barcode.frag.libv2;

public final class R {
	
	public static final class string{
		
		public static final int app_name = 2131165210;
		
	}
	
}

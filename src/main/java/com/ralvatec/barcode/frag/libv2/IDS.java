/*
 * Groups seven named int constants, numbered 101 to 107 in declaration order, inside a nested
 * interface.
 */
package com.ralvatec.barcode.frag.libv2;

public interface IDS {
	
	interface id{

		int decode = 101;

		int decode_failed = 102;

		int decode_succeeded = 103;

		int launch_product_query = 104;

		int quit = 105;

		int restart_preview = 106;

		int return_scan_result = 107;
		
	}
	
}

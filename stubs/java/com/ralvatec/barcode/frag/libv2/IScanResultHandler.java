// Stand-in for the barcode fragment library (not served by any registry): receives the fragment's scan.
package com.ralvatec.barcode.frag.libv2;

public interface IScanResultHandler {

	void scanResult(ScanResult result);

}

// Stand-in for the barcode fragment library (not served by any registry): one decoded code.
package com.ralvatec.barcode.frag.libv2;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

public class ScanResult {

	private final Result result;

	public ScanResult(Result result) {
		this.result = result;
	}

	public ParsedResult getParsedResult() {
		return ResultParser.parseResult(result);
	}

}

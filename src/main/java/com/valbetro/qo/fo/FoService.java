// SKELETON: fill in
package com.valbetro.qo.fo;

public class FoService {
	public FoService() {
	}

	public void execute(FoRequestI request, FoResponseI response) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}
}

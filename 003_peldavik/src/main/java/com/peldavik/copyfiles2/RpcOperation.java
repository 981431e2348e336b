package com.peldavik.copyfiles2;

/**
 * Labels for the metadata RPCs used by the copy code. toString returns the stored text, which
 * equals each constant's own name.
 */
enum RpcOperation {
	GET_FILE_ID("GET_FILE_ID"),
	CREATE_DIRECTORY("CREATE_DIRECTORY"),
	CHOWN_DIRECTORY("CHOWN_DIRECTORY"),
	DELETE_DIRECTORY("DELETE_DIRECTORY"),
	DELETE_FILE("DELETE_FILE"),
	GET_OR_CREATE_DIRECTORY("GET_OR_CREATE_DIRECTORY"),
	CREATE_TMP_FILE("CREATE_TMP_FILE"),
	SET_METADATA("SET_METADATA");

	private final String value;

	RpcOperation(String v) {
		this.value = v;
	}

	@Override
	public String toString() {
		return this.value;
	}
}

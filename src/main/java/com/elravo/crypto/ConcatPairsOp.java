/*
 * Operation with order 39: it joins the key/value list in slot 4 into one String and then adds
 * slot 0's value after it.
 */
package com.elravo.crypto;

import com.elravo.fzmobile.fzsecurity.KeyValuePair;

import java.text.MessageFormat;
import java.util.List;

public final class ConcatPairsOp extends Operation {

	@Override
	public final void execute() {
		StringBuilder builder = new StringBuilder();
		List<KeyValuePair> fields = (List<KeyValuePair>) OperationRegistry.slots[4];

		for (KeyValuePair field : fields) {
			// Pairs are written as name=value with no separator between them. For example,
			// (a,1),(b,2) and slot 0 "k" give "a=1b=2k".
			builder.append(MessageFormat.format("{0}={1}",
					field.getName(),
					field.getValue()));
		}
		// String concatenation rules apply, so a null slot 0 appends "null".
		builder.append(OperationRegistry.slots[0]);
		OperationRegistry.slots[0] = builder.toString();
	}

	@Override
	protected final Integer getOrder() {
		return 39;
	}
}

/*
 * Describes a fetch from the v2 stream item path. limit and user_items are always sent, and the
 * other filters are added only when they are set.
 */
package com.ixraria.brirelor.logic.request.stream;

import android.text.TextUtils;

import com.ixraria.brirelor.logic.model.Model;
import com.ixraria.brirelor.logic.request.LoadableModelRequest;

import java.util.List;

public class GetStreamItemsRequestV2 extends LoadableModelRequest {

	private int limit;
	private int last_id;
	private boolean user_items;
	private int user_id;
	private List<String> types;

	public GetStreamItemsRequestV2(int limit, int last_id, boolean user_items, int user_id,
			List<String> types) {
		this.limit = limit;
		this.last_id = last_id;
		this.user_items = user_items;
		this.user_id = user_id;
		this.types = types;
	}

	@Override
	public String getPath() {
		return "/v2/streamitem";
	}

	@Override
	public Model getRequest() {
		Model m = Model.of("limit", limit, "user_items", user_items);

		// Zero stands for unset here: with last_id 0 the key is left out entirely.
		if (last_id != 0) {
			m.put("last_id", last_id);
		}

		if (types != null) {
			// The type list goes out as one comma-joined string, so a and b become a,b. An empty
			// list gives an empty string, while null omits the key.
			m.put("types", TextUtils.join(",", types));
		}

		// user_id follows the same rule: 0 leaves the key out.
		if (user_id != 0) {
			m.put("user_id", user_id);
		}

		return m;
	}

	@Override
	public void onResult(Model result) throws Exception {

	}
}

/*
 * A cacheable carrier-info request that wraps either a new empty message or a given ProtoBuf and
 * sets no fields of its own.
 */
package com.android.vending.model;

import com.android.vending.cache.Cacheable;
import com.google.common.io.protocol.ProtoBuf;

public class GetCarrierInfoRequest
    extends BaseRequest
    implements Cacheable {

  public GetCarrierInfoRequest() {
    super(22);
    mRequestProto = new ProtoBuf(ApiDefsMessageTypes.GET_CARRIER_INFO_REQUEST_PROTO);
  }

  public GetCarrierInfoRequest(ProtoBuf proto) {
    super(22);
    mRequestProto = proto;
  }

  @Override
  public String getCacheKey() {
    // The key is constant, so every instance shares one cache entry.
    return "GCIR_";
  }
}

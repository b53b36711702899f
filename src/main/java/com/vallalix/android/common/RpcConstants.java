package com.vallalix.android.common;

/**
 * Shared constants of the RPC server over Android broadcasts, implemented by
 * {@link BaseRpcServer}.
 */
public interface RpcConstants {
}

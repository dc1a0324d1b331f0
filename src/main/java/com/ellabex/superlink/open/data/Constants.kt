/*
 * Holds the numeric request type tags and the string keys that name request and result fields,
 * grouped by route, share and auth.
 */
package com.ellabex.superlink.open.data

object Constants {
    const val TYPE_AUTH = 1
    /**
     * Share variants use the 20s and route uses 30; of these tags, the data classes here use only
     * TYPE_AUTH and TYPE_ROUTE.
     */
    const val TYPE_SHARE = 20
    const val TYPE_SHARE_TEXT = 21
    const val TYPE_SHARE_URL = 22
    const val TYPE_SHARE_IMAGE = 23
    const val TYPE_ROUTE = 30

    /**
     * Keys are plain literals, so both sides of an exchange must use identical strings; changing
     * one breaks compatibility with peers still using the old value.
     */
    const val PARAM_REQUEST_TYPE = "param_request_type"
    const val PARAM_RESULT_TYPE = "param_result_type"
    const val PARAM_ROUTE_URL = "param_route_url"
    const val PARAM_ROUTE_RESULT_CODE = "param_route_result_code"
    const val PARAM_ROUTE_RESULT_DATA = "param_route_result_data"
    const val PARAM_ROUTE_EXTRAS = "param_route_extras"
    const val PARAM_SHARE_TYPE = "param_share_type"
    const val PARAM_SHARE_RESULT_CODE = "param_share_result_code"
    const val PARAM_SHARE_RESULT_DATA = "param_share_result_data"
    const val PARAM_SHARE_TITLE = "param_share_title"
    const val PARAM_SHARE_CONTENT = "param_share_content"
    const val PARAM_SHARE_URL = "param_share_url"
    const val PARAM_SHARE_IMAGE_BYTES = "param_share_image_bytes"
    const val PARAM_SHARE_IMAGE_URL = "param_share_image_url"
    const val PARAM_AUTH_STATE = "param_auth_app_auth_state"
    const val PARAM_AUTH_SCOPE = "param_auth_scope"
    const val PARAM_AUTH_APP_PACKAGE = "param_auth_app_package"
    const val PARAM_AUTH_APP_NAME = "param_auth_app_name"
    const val PARAM_AUTH_APP_ICON = "param_auth_app_icon"
    const val PARAM_AUTH_APP_SIGNATURE = "param_auth_app_signature"
    const val PARAM_AUTH_APP_CLIENT_ID = "param_auth_app_client_id"
    const val PARAM_AUTH_IS_AUTH = "param_is_auth"
    const val PARAM_AUTH_RESULT_CODE = "param_auth_result_code"
    const val PARAM_AUTH_RESULT_DATA = "param_auth_result_data"
}

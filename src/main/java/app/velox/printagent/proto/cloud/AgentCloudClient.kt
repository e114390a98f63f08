/*
 * Defines the contract and capability names as compile-time string constants that cloud code
 * shares.
 */
package app.velox.printagent.proto.cloud

/** Nomes de contrato e de capacidades do Cloud. */
const val CLOUD_RAW_V1 = "cloud-raw-v1"
const val POINT_SHARE_CAPABILITY = "point-share-v1"
const val POINT_CONFLICTS_CAPABILITY = "point-conflicts-v1"
const val PRINT_CHECK_CAPABILITY = "print-check-v1"

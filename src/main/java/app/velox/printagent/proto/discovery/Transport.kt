package app.velox.printagent.proto.discovery

/** Transport of an underlying system network. */
enum class Transport { WIFI, CELLULAR, ETHERNET, VPN, OTHER }

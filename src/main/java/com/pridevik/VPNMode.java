/*
 * Enumerates two VPN modes, OPENVPN and SSH, with no further members.
 */
package com.pridevik;

public enum VPNMode {
    OPENVPN,
    SSH
}

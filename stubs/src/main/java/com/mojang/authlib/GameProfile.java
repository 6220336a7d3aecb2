// Stand-in for authlib's GameProfile (an account's id and name); not Mojang's code.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {}

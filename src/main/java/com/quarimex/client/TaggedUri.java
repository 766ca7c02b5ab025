package com.quarimex.client;

import java.net.URI;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
record TaggedUri(List<String> labels, URI uri) {
   public URI getUri() {
      return this.uri;
   }
}

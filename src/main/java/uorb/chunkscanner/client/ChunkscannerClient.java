/*
 * Fabric client entry point whose initialization hook runs no setup.
 */
package uorb.chunkscanner.client;

import net.fabricmc.api.ClientModInitializer;

public class ChunkscannerClient implements ClientModInitializer {
  /**
   * The empty body means no client-side registration happens.
   */
  @Override
  public void onInitializeClient() {}
}

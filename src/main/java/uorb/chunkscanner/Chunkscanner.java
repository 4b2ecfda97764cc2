/*
 * Fabric entry point: on initialization it registers the /chunkscan command and logs how to use
 * it; id builds identifiers in this mod's namespace.
 */
package uorb.chunkscanner;

import net.fabricmc.api.ModInitializer;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Chunkscanner implements ModInitializer {
	public static final String MOD_ID = "chunkscanner";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		ChunkScannerCommand.register();
		LOGGER.info("Chunk scanner command registered. Use /chunkscan <item>");
	}

	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}
}

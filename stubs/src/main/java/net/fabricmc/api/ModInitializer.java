// Stand-in for Fabric Loader's ModInitializer: the "main" entrypoint that Launch.initMods calls once.
package net.fabricmc.api;

public interface ModInitializer {

    void onInitialize();
}

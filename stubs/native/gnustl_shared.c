/*
 * Stand-in for the engine's shared C++ runtime (libgnustl_shared). FatApp loads it before libFatApp;
 * the stand-in engine needs nothing from it, so it is empty.
 */

/* Stand-in for the SDL2 headers that sdl2.zip brings (placeholder). */

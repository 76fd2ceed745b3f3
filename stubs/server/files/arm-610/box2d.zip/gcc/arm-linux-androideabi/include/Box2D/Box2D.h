/* Stand-in for the Box2D headers that box2d.zip brings (placeholder). */

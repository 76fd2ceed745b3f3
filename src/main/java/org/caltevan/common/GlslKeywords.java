/*
 * Supplies a language definition for GLSL shader text whose only customisation is its keyword
 * list. The list is handed to the base class when the single shared instance is built on first
 * request.
 */
package org.caltevan.common;

import com.myopicmobile.mywarrior.common.Language;

/**
 * Everything except the keyword list comes from Language unchanged.
 */
public class GlslKeywords extends Language {

    /**
     * Passed to the base class through setKeywords once, when the single instance is built.
     */
    private static final String[] KEYWORDS = {
            "active", "asm", "atomic_uint", "attribute",
            "bool", "break", "bvec2", "bvec3", "bvec4",
            "case", "cast", "centroid", "class", "coherent", "common", "const", "continue",
            "default", "discard", "do", "double", "dvec2", "dvec3", "dvec4",
            "else", "enum", "extern", "external",
            "false", "filter", "fixed", "flat", "float", "for", "fvec2", "fvec3", "fvec4",
            "goto",
            "half", "highp", "hvec2", "hvec3", "hvec4",
            "if", "iimage1D", "iimage1DArray", "iimage2D", "iimage2DArray", "iimage3D",
            "iimageBuffer", "iimageCube", "image1D", "image1DArray", "image1DArrayShadow",
            "image1DShadow", "image2D", "image2DArray", "image2DArrayShadow", "image2DShadow",
            "image3D", "imageBuffer", "imageCube", "in", "inline", "inout", "input",
            "int", "interface", "invariant", "isampler1D", "isampler1DArray", "isampler2D",
            "isampler2DArray", "isampler2DMS", "isampler2DMSArray", "isampler2DRect", "isampler3D",
            "isamplerBuffer", "isamplerCube", "ivec2", "ivec3", "ivec4",
            "layout", "long", "lowp",
            "mat2", "mat2x2", "mat2x3", "mat2x4",
            "mat3", "mat3x2", "mat3x3", "mat3x4",
            "mat4", "mat4x2", "mat4x3", "mat4x4", "mediump",
            "namespace", "noinline", "noperspective",
            "out", "output",
            "partition", "patch", "precision", "public",
            "readonly", "resource", "restrict", "return",
            "sample", "sampler1D", "sampler1DArray", "sampler1DArrayShadow", "sampler1DShadow",
            "sampler2D", "sampler2DArray", "sampler2DArrayShadow", "sampler2DMS", "sampler2DMSArray",
            "sampler2DRect", "sampler2DRectShadow", "sampler2DShadow", "sampler3D", "sampler3DRect",
            "samplerBuffer", "samplerCube", "samplerCubeShadow", "short", "sizeof", "smooth",
            "static", "struct", "subroutine", "superp", "switch",
            "template", "this", "true", "typedef",
            "uimage1D", "uimage1DArray", "uimage2D", "uimage2DArray", "uimage3D", "uimageBuffer", "uimageCube",
            "uint", "uniform", "union", "unsigned",
            "usampler1D", "usampler1DArray", "usampler2D", "usampler2DArray", "usampler2DMS",
            "usampler2DMSArray", "usampler2DRect", "usampler3D", "usamplerBuffer", "usamplerCube",
            "using", "uvec2", "uvec3", "uvec4",
            "varying", "vec2", "vec3", "vec4", "void", "volatile",
            "volatile", "while", "writeonly"
    };

    /**
     * Stays null until the first getInstance call and is reused after that.
     */
    private static Language instance = null;

    /**
     * Private, so getInstance is the only way to build one, and setKeywords runs once per object
     * built.
     */
    private GlslKeywords() {
        super.setKeywords(KEYWORDS);
    }

    /**
     * The first call creates the instance and later calls return the same object, typed as the
     * base Language.
     */
    public static Language getInstance() {
        if (instance == null) {
            instance = new GlslKeywords();
        }

        return instance;
    }
}

// Stand-in for the text-editor library, written from its callers (GlslKeywords, NoOpRules, MakefileLanguage); not the published library.
package com.myopicmobile.mywarrior.common;

/**
 * {@link Language} under its short name; see there for what each hook means.
 */
public class i extends Language {
}

/*
 * index.c - a stand-in for the app's native bridge (libindex.so), written on libclang's C API
 * (Debian's libclang, clang-c/Index.h). It implements the six natives of org.melralin.ClangAPI:
 *
 *   putenv("NAME=VALUE")                 sets an environment variable (read by libclang's driver,
 *                                        e.g. C_INCLUDE_PATH / CPLUS_INCLUDE_PATH / TMPDIR).
 *   updateOption(String[] args)          compile arguments (no file name); the next use reparses.
 *   updateFileCode(file, code, isFirst)  the editor buffer of `file` (kept as a CXUnsavedFile) and
 *                                        a reparse. isFirst (ClangCompletion.sourceMode) true: `file`
 *                                        is a source file and becomes the translation unit's main
 *                                        file; false: a header, analysed inside the current unit
 *                                        when that unit includes it, otherwise on its own.
 *   updatePosition(line, col, kind)      line and column are 1-based, the column in UTF-8 bytes
 *                                        (FileUtil.getCursorPosition), the same as libclang's.
 *        kind 0: sets the caret (start); code completion runs there when the completions are next
 *                asked for (setFilterString), unless command 5 or 7 uses the caret first.
 *        kind 1: sets the end of a range (command 7).
 *        (cmd, 0, 0), cmd >= 3, runs a command and returns its text:
 *          3  diagnostics of the current file, "~~"-separated
 *             "FILE:L:C:{L:C-L:C}...: severity: message [-Wflag]"
 *             (1-based, byte columns, range ends exclusive; an error without a location, such as
 *             "unknown argument", is put at FILE:1:1); a diagnostic in a file the current
 *             file includes comes right after clang's "FILE:L:C: note: in file included from
 *             FILE:L:" note(s), outermost first, so DiagnosticTask shows it at the #include line
 *          4  declarations in the current file, "\n\n"-separated "FILE:L:C: Kind: label<->name"
 *          5  at the caret (or the name just before it): what it refers to, "\n\n"-separated
 *             "FILE:L:C: declaration: label<->name" and, when elsewhere, "... definition: ...";
 *             on an #include line "PATH:1:1: included file<->PATH"
 *          6  included files (all depths, first-seen order), "\n"-separated paths
 *          7  the smallest node spanning caret..end:
 *             "FILE:L:C-L:C: Kind 'spelling' of type T<->spelling",
 *             then the declaration it refers to as in 5
 *          14/15 sort completions alphabetically on (default) / off (clang's priority)
 *          16/17 leave source ranges out of diagnostics on / off (default off)
 *   setFilterString(prefix, isChanged)   count of cached completions whose typed text starts with
 *                                        prefix (case-insensitive); isChanged is not needed here.
 *   getString(i)                         i-th of them: "text<->description", where <-> is U+2194,
 *                                        text is what to insert, placeholders as '<param>', and
 *                                        description a one-line signature ("int printf(...)").
 *
 * Locations in the current file are printed with the exact name Java passed to updateFileCode,
 * other files with their real path. Lines and columns are 1-based, columns in UTF-8 bytes.
 * ClangAPI's natives are synchronized on the class, so no locking is done here.
 */
#define _DEFAULT_SOURCE /* realpath, strcasecmp */
#include <jni.h>
#include <clang-c/Index.h>
#include <ctype.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define ARROW "\xe2\x86\x94" /* U+2194, the text/description separator */

/* ---- growing string ---- */
typedef struct { char *p; size_t n, cap; } Buf;

static void b_add(Buf *b, const char *s, size_t n) {
	if (b->n + n + 1 > b->cap) {
		b->cap = (b->n + n + 1) * 2;
		b->p = realloc(b->p, b->cap);
	}
	memcpy(b->p + b->n, s, n);
	b->n += n;
	b->p[b->n] = 0;
}
static void b_str(Buf *b, const char *s) { b_add(b, s, strlen(s)); }
static void b_fmt(Buf *b, const char *fmt, ...) {
	char tmp[512];
	va_list ap;
	va_start(ap, fmt);
	int n = vsnprintf(tmp, sizeof tmp, fmt, ap);
	va_end(ap);
	if (n > 0) b_add(b, tmp, n < (int)sizeof tmp ? (size_t)n : sizeof tmp - 1);
}
static void b_cx(Buf *b, CXString s) { /* appends and disposes a CXString */
	const char *c = clang_getCString(s);
	if (c) b_str(b, c);
	clang_disposeString(s);
}
static void b_sep(Buf *b, const char *sep) { if (b->n) b_str(b, sep); }
static char *b_take(Buf *b) { char *p = b->p ? b->p : strdup(""); b->p = NULL; b->n = b->cap = 0; return p; }

/* ---- Java strings <-> UTF-8 (real UTF-8, so byte columns match String.getBytes()) ---- */
static char *from_java(JNIEnv *env, jstring js) {
	if (!js) return strdup("");
	jsize len = (*env)->GetStringLength(env, js);
	const jchar *u = (*env)->GetStringChars(env, js, NULL);
	char *out = malloc((size_t)len * 3 + 1), *o = out;
	for (jsize i = 0; i < len; i++) {
		unsigned c = u[i];
		if (c >= 0xD800 && c < 0xDC00 && i + 1 < len && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
			c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
		if (c < 0x80) *o++ = (char)c;
		else if (c < 0x800) { *o++ = 0xC0 | c >> 6; *o++ = 0x80 | (c & 63); }
		else if (c < 0x10000) { *o++ = 0xE0 | c >> 12; *o++ = 0x80 | (c >> 6 & 63); *o++ = 0x80 | (c & 63); }
		else { *o++ = 0xF0 | c >> 18; *o++ = 0x80 | (c >> 12 & 63); *o++ = 0x80 | (c >> 6 & 63); *o++ = 0x80 | (c & 63); }
	}
	*o = 0;
	(*env)->ReleaseStringChars(env, js, u);
	return out;
}

static jstring to_java(JNIEnv *env, const char *s) {
	size_t n = strlen(s), k = 0;
	jchar *u = malloc((n + 1) * sizeof(jchar));
	const unsigned char *p = (const unsigned char *)s, *end = p + n;
	while (p < end) {
		unsigned c = *p++, extra = 0;
		if (c >= 0xF0 && c < 0xF8) { extra = 3; c &= 7; }
		else if (c >= 0xE0) { extra = 2; c &= 15; }
		else if (c >= 0xC0) { extra = 1; c &= 31; }
		else if (c >= 0x80) { c = 0xFFFD; }
		for (; extra; extra--) {
			if (p >= end || (*p & 0xC0) != 0x80) { c = 0xFFFD; break; }
			c = c << 6 | (*p++ & 63);
		}
		if (c >= 0x10000) { c -= 0x10000; u[k++] = 0xD800 + (c >> 10); u[k++] = 0xDC00 + (c & 0x3FF); }
		else u[k++] = (jchar)c;
	}
	jstring js = (*env)->NewString(env, u, (jsize)k);
	free(u);
	return js;
}

static jstring take_java(JNIEnv *env, Buf *b) {
	char *s = b_take(b);
	jstring js = to_java(env, s);
	free(s);
	return js;
}

/* ---- state ---- */
typedef struct { char *name, *code; } Unsaved;
typedef struct { char *text, *desc, *typed; unsigned priority; } Item;

static CXIndex index_;
static CXTranslationUnit tu;
static char **args; static int nargs;
static Unsaved *files; static int nfiles;
static char *main_name, *cur_name;  /* unit's main file; file the positions refer to */
static char *tu_main;               /* main file the unit was parsed with */
static CXFile cur_f;                /* cur_name in the unit, looked up by ensure_tu */
static int need_parse, need_reparse;
static int caret_line = 1, caret_col = 1, end_line, end_col, has_end, want_complete;
static int sort_on = 1, skip_ranges = 0;
static Item *items; static int nitems;
static int *shown; static int nshown;

static struct CXUnsavedFile *unsaved_list(void) {
	struct CXUnsavedFile *u = calloc(nfiles ? nfiles : 1, sizeof *u);
	for (int i = 0; i < nfiles; i++) {
		u[i].Filename = files[i].name;
		u[i].Contents = files[i].code;
		u[i].Length = strlen(files[i].code);
	}
	return u;
}

static int ends_with(const char *s, const char *suffix) {
	size_t a = strlen(s), b = strlen(suffix);
	return a >= b && strcmp(s + a - b, suffix) == 0;
}

/* Parses (or reparses) the unit so it reflects the last options and buffers. */
static int ensure_tu(void) {
	if (!main_name) return 0;
	if (!index_) {
		index_ = clang_createIndex(0, 0);
		/* libclang's crash recovery takes over SIGSEGV & co., which the Java VM relies on */
		clang_toggleCrashRecovery(0);
	}
	if (tu && (need_parse || strcmp(tu_main, main_name) != 0)) {
		clang_disposeTranslationUnit(tu);
		tu = NULL;
	}
	struct CXUnsavedFile *u = unsaved_list();
	if (!tu) {
		/* A C++ standard with a ".h" file: let clang read the header as C++. */
		const char **a = calloc(nargs + 3, sizeof *a);
		int n = 0, cxx = 0;
		for (int i = 0; i < nargs; i++)
			if (!strncmp(args[i], "-std=c++", 8) || !strncmp(args[i], "-std=gnu++", 10)) cxx = 1;
		if (cxx && ends_with(main_name, ".h")) { a[n++] = "-x"; a[n++] = "c++-header"; }
		for (int i = 0; i < nargs; i++) a[n++] = args[i];
		unsigned opts = clang_defaultEditingTranslationUnitOptions()
			| CXTranslationUnit_DetailedPreprocessingRecord
			| CXTranslationUnit_CreatePreambleOnFirstParse
			| CXTranslationUnit_KeepGoing;
		if (clang_parseTranslationUnit2(index_, main_name, a, n, u, nfiles, opts, &tu) != CXError_Success)
			tu = NULL;
		free(a);
		free(tu_main);
		tu_main = strdup(main_name);
	} else if (need_reparse) {
		if (clang_reparseTranslationUnit(tu, nfiles, u, clang_defaultReparseOptions(tu)) != 0) {
			clang_disposeTranslationUnit(tu); /* the unit is unusable after a failed reparse */
			tu = NULL;
		}
	}
	free(u);
	need_parse = need_reparse = 0;
	cur_f = tu ? clang_getFile(tu, cur_name) : NULL;
	return tu != NULL;
}

/* ---- locations ---- */
static int in_cur(CXFile f) {
	return f && cur_f && clang_File_isEqual(f, cur_f);
}

/* the current file under the name Java gave; other files under their real path when it exists
   (the driver finds g++'s headers as "/../lib/gcc/.../../../../include/c++/...") */
static void add_file_name(Buf *b, CXFile f) {
	if (in_cur(f)) { b_str(b, cur_name); return; }
	CXString s = clang_getFileName(f);
	char *real = realpath(clang_getCString(s), NULL);
	b_str(b, real ? real : clang_getCString(s));
	free(real);
	clang_disposeString(s);
}

/* "FILE:L:C"; returns 0 (adding nothing) for a location without a file */
static int add_loc(Buf *b, CXSourceLocation loc) {
	CXFile f; unsigned line, col;
	clang_getFileLocation(loc, &f, &line, &col, NULL);
	if (!f) return 0;
	add_file_name(b, f);
	b_fmt(b, ":%u:%u", line, col);
	return 1;
}

/* ---- labels for declarations ---- */
static int is_function(enum CXCursorKind k) {
	return k == CXCursor_FunctionDecl || k == CXCursor_CXXMethod || k == CXCursor_FunctionTemplate
		|| k == CXCursor_ConversionFunction;
}

/* one line such as "int printf(const char *restrict, ...)" or "std::vector<int> v" */
static void add_label(Buf *b, CXCursor c) {
	enum CXCursorKind k = clang_getCursorKind(c);
	if (k == CXCursor_MacroDefinition) {
		b_str(b, "#define ");
		b_cx(b, clang_getCursorSpelling(c));
		if (clang_Cursor_isMacroFunctionLike(c)) b_str(b, "(...)");
	} else if (is_function(k)) {
		b_cx(b, clang_getTypeSpelling(clang_getCursorResultType(c)));
		b_str(b, " ");
		b_cx(b, clang_getCursorDisplayName(c));
	} else if (k == CXCursor_TypedefDecl || k == CXCursor_TypeAliasDecl) {
		b_str(b, "typedef ");
		b_cx(b, clang_getTypeSpelling(clang_getTypedefDeclUnderlyingType(c)));
		b_str(b, " ");
		b_cx(b, clang_getCursorSpelling(c));
	} else if (k == CXCursor_VarDecl || k == CXCursor_FieldDecl || k == CXCursor_ParmDecl
			|| k == CXCursor_EnumConstantDecl || k == CXCursor_NonTypeTemplateParameter) {
		b_cx(b, clang_getTypeSpelling(clang_getCursorType(c)));
		b_str(b, " ");
		b_cx(b, clang_getCursorSpelling(c));
	} else {
		switch (k) {
		case CXCursor_StructDecl: b_str(b, "struct"); break;
		case CXCursor_UnionDecl: b_str(b, "union"); break;
		case CXCursor_ClassDecl: b_str(b, "class"); break;
		case CXCursor_EnumDecl: b_str(b, "enum"); break;
		case CXCursor_Namespace: b_str(b, "namespace"); break;
		case CXCursor_ClassTemplate: b_str(b, "template class"); break;
		default: b_cx(b, clang_getCursorKindSpelling(k));
		}
		b_str(b, " ");
		b_cx(b, clang_getCursorDisplayName(c));
	}
}

/* "FILE:L:C: role: label<->name" */
static void add_entry(Buf *b, CXCursor c, const char *role) {
	Buf e = {0};
	if (!add_loc(&e, clang_getCursorLocation(c))) return;
	b_sep(b, "\n\n");
	b_str(b, e.p);
	free(e.p);
	b_fmt(b, ": %s: ", role);
	add_label(b, c);
	b_str(b, ARROW);
	b_cx(b, clang_getCursorDisplayName(c));
}

/* the declaration `c` refers to, and its definition when that is somewhere else */
static void add_referenced(Buf *b, CXCursor c) {
	CXCursor ref = clang_getCursorReferenced(c);
	if (clang_Cursor_isNull(ref) || clang_isInvalid(clang_getCursorKind(ref))) return;
	CXCursor def = clang_getCursorDefinition(ref);
	int ref_is_def = clang_isCursorDefinition(ref);
	add_entry(b, ref, ref_is_def ? "definition" : "declaration");
	if (!ref_is_def && !clang_Cursor_isNull(def) && !clang_equalCursors(def, ref))
		add_entry(b, def, "definition");
}

/* whether the caret is right after a name and not on one, as in "name|;" */
static int after_name(int line, int col) {
	const char *p = NULL;
	for (int i = 0; i < nfiles; i++)
		if (!strcmp(files[i].name, cur_name)) p = files[i].code;
	if (!p || col < 2) return 0;
	for (; line > 1 && p; line--) p = strchr(p, '\n') ? strchr(p, '\n') + 1 : NULL;
	if (!p || (size_t)col - 1 > strcspn(p, "\n")) return 0;
#define NAME_CHAR(c) (isalnum((unsigned char)(c)) || (c) == '_')
	return NAME_CHAR(p[col - 2]) && !NAME_CHAR(p[col - 1]);
}

/* ---- commands 6 and 5: included files ---- */
typedef struct { CXFile file; unsigned line; } Inclusion; /* line: its #include in the current file, or 0 */
typedef struct { Inclusion *v; int n; Buf *paths; } Inclusions;

static void inclusion_visitor(CXFile f, CXSourceLocation *stack, unsigned depth, CXClientData data) {
	Inclusions *in = data;
	if (depth == 0) return; /* the main file itself */
	for (int i = 0; i < in->n; i++)
		if (clang_File_isEqual(in->v[i].file, f)) return;
	in->v = realloc(in->v, (in->n + 1) * sizeof *in->v);
	Inclusion *e = &in->v[in->n++];
	CXFile by;
	e->file = f;
	clang_getFileLocation(stack[0], &by, &e->line, NULL, NULL);
	if (!in_cur(by)) e->line = 0;
	if (in->paths) { b_sep(in->paths, "\n"); add_file_name(in->paths, f); }
}

/* the file an #include on the caret's line brings in (the preamble has no cursors for these) */
static void add_included_at_caret(Buf *b) {
	Inclusions in = {0};
	clang_getInclusions(tu, inclusion_visitor, &in);
	for (int i = 0; i < in.n; i++)
		if (in.v[i].line == (unsigned)caret_line) {
			Buf name = {0};
			add_file_name(&name, in.v[i].file);
			b_sep(b, "\n\n");
			b_str(b, name.p);
			b_str(b, ":1:1: included file" ARROW);
			b_str(b, name.p);
			free(name.p);
			break;
		}
	free(in.v);
}

/* ---- command 3: diagnostics ---- */
static const char *severity(enum CXDiagnosticSeverity s) {
	switch (s) {
	case CXDiagnostic_Note: return "note";
	case CXDiagnostic_Warning: return "warning";
	case CXDiagnostic_Error: return "error";
	case CXDiagnostic_Fatal: return "fatal error";
	default: return "ignored";
	}
}

static CXFile diag_file(CXDiagnostic d) {
	CXFile f;
	clang_getFileLocation(clang_getDiagnosticLocation(d), &f, NULL, NULL, NULL);
	return f;
}

static int is_include_note(CXDiagnostic d) {
	CXString s = clang_getDiagnosticSpelling(d);
	int r = strncmp(clang_getCString(s), "in file included from ", 22) == 0;
	clang_disposeString(s);
	return r;
}

/* "FILE:L:C:{L:C-L:C}...: severity: message [-Wflag]" */
static void add_diagnostic(Buf *b, CXDiagnostic d) {
	CXFile f; unsigned line, col;
	clang_getFileLocation(clang_getDiagnosticLocation(d), &f, &line, &col, NULL);
	b_sep(b, "~~");
	if (f) add_file_name(b, f);
	else { b_str(b, cur_name); line = col = 1; } /* no location, e.g. a bad compile argument */
	b_fmt(b, ":%u:%u:", line, col);
	unsigned nr = skip_ranges ? 0 : clang_getDiagnosticNumRanges(d);
	for (unsigned i = 0; i < nr; i++) {
		CXSourceRange r = clang_getDiagnosticRange(d, i);
		CXFile f1, f2; unsigned l1, c1, l2, c2;
		clang_getFileLocation(clang_getRangeStart(r), &f1, &l1, &c1, NULL);
		clang_getFileLocation(clang_getRangeEnd(r), &f2, &l2, &c2, NULL);
		if (f1 && f2 && clang_File_isEqual(f1, f) && clang_File_isEqual(f2, f))
			b_fmt(b, "{%u:%u-%u:%u}", l1, c1, l2, c2);
	}
	b_fmt(b, " %s: ", severity(clang_getDiagnosticSeverity(d)));
	b_cx(b, clang_getDiagnosticSpelling(d));
	CXString opt = clang_getDiagnosticOption(d, NULL);
	if (*clang_getCString(opt)) { b_str(b, " ["); b_str(b, clang_getCString(opt)); b_str(b, "]"); }
	clang_disposeString(opt);
}

/* Diagnostics located in the current file (errors without a location go to its line 1), and
   those in files it includes: for these, clang's "in file included from" notes (outermost first)
   come before the diagnostic, not after it as in libclang's set, because DiagnosticTask shows a
   line from another file only after such a note. */
static void diagnostics(Buf *b) {
	unsigned n = clang_getNumDiagnostics(tu);
	for (unsigned i = 0; i < n; i++) {
		CXDiagnostic d = clang_getDiagnostic(tu, i);
		CXDiagnosticSet kids = clang_getChildDiagnostics(d);
		unsigned nk = clang_getNumDiagnosticsInSet(kids);
		CXFile f = diag_file(d);
		int here = in_cur(f) || (!f && clang_getDiagnosticSeverity(d) >= CXDiagnostic_Error);
		for (unsigned k = 0; k < nk && !here; k++) {
			CXDiagnostic kd = clang_getDiagnosticInSet(kids, k);
			here = is_include_note(kd) && in_cur(diag_file(kd));
			clang_disposeDiagnostic(kd);
		}
		if (here && clang_getDiagnosticSeverity(d) != CXDiagnostic_Ignored) {
			for (unsigned k = 0; k < nk; k++) {
				CXDiagnostic kd = clang_getDiagnosticInSet(kids, k);
				if (is_include_note(kd)) add_diagnostic(b, kd);
				clang_disposeDiagnostic(kd);
			}
			add_diagnostic(b, d);
			for (unsigned k = 0; k < nk; k++) {
				CXDiagnostic kd = clang_getDiagnosticInSet(kids, k);
				if (!is_include_note(kd)) add_diagnostic(b, kd);
				clang_disposeDiagnostic(kd);
			}
		}
		clang_disposeDiagnostic(d);
	}
}

/* ---- command 4: declarations in the current file ---- */
static enum CXChildVisitResult names_visitor(CXCursor c, CXCursor parent, CXClientData data) {
	CXFile f;
	clang_getFileLocation(clang_getCursorLocation(c), &f, NULL, NULL, NULL);
	if (!in_cur(f)) return CXChildVisit_Continue;
	enum CXCursorKind k = clang_getCursorKind(c);
	if (!clang_isDeclaration(k) && k != CXCursor_MacroDefinition) return CXChildVisit_Continue;
	if (k == CXCursor_ParmDecl || k == CXCursor_TemplateTypeParameter
			|| k == CXCursor_NonTypeTemplateParameter || k == CXCursor_TemplateTemplateParameter
			|| k == CXCursor_UnexposedDecl || k == CXCursor_CXXAccessSpecifier)
		return CXChildVisit_Continue;
	CXString sp = clang_getCursorSpelling(c);
	int named = *clang_getCString(sp) != 0;
	clang_disposeString(sp);
	if (named) {
		CXString kind = clang_getCursorKindSpelling(k);
		add_entry(data, c, clang_getCString(kind));
		clang_disposeString(kind);
	}
	/* members of namespaces, records and enums; nothing inside function bodies */
	if (k == CXCursor_Namespace || k == CXCursor_StructDecl || k == CXCursor_UnionDecl
			|| k == CXCursor_ClassDecl || k == CXCursor_EnumDecl || k == CXCursor_ClassTemplate
			|| k == CXCursor_LinkageSpec)
		return CXChildVisit_Recurse;
	return CXChildVisit_Continue;
}

/* ---- command 7: the smallest cursor spanning the selection ---- */
typedef struct { CXSourceLocation a, b; CXCursor best; } Span;

static int loc_le(CXSourceLocation x, CXSourceLocation y) { /* x <= y, same file assumed */
	unsigned ox, oy;
	clang_getFileLocation(x, NULL, NULL, NULL, &ox);
	clang_getFileLocation(y, NULL, NULL, NULL, &oy);
	return ox <= oy;
}

static enum CXChildVisitResult span_visitor(CXCursor c, CXCursor parent, CXClientData data) {
	Span *s = data;
	CXSourceRange r = clang_getCursorExtent(c);
	CXFile f;
	clang_getFileLocation(clang_getRangeStart(r), &f, NULL, NULL, NULL);
	if (!in_cur(f)) return CXChildVisit_Continue;
	if (loc_le(clang_getRangeStart(r), s->a) && loc_le(s->b, clang_getRangeEnd(r))) {
		s->best = c;
		return CXChildVisit_Recurse;
	}
	return CXChildVisit_Continue;
}

static void selection(Buf *b, int end_set) {
	CXFile f = cur_f;
	if (!f) return;
	int el = end_set ? end_line : caret_line, ec = end_set ? end_col : caret_col;
	Span s = { clang_getLocation(tu, f, caret_line, caret_col), clang_getLocation(tu, f, el, ec),
		clang_getNullCursor() };
	clang_visitChildren(clang_getTranslationUnitCursor(tu), span_visitor, &s);
	if (clang_Cursor_isNull(s.best)) return;
	CXSourceRange r = clang_getCursorExtent(s.best);
	unsigned l1, c1, l2, c2;
	clang_getFileLocation(clang_getRangeStart(r), NULL, &l1, &c1, NULL);
	clang_getFileLocation(clang_getRangeEnd(r), NULL, &l2, &c2, NULL);
	b_str(b, cur_name);
	b_fmt(b, ":%u:%u-%u:%u: ", l1, c1, l2, c2);
	b_cx(b, clang_getCursorKindSpelling(clang_getCursorKind(s.best)));
	CXString sp = clang_getCursorSpelling(s.best);
	if (*clang_getCString(sp)) { b_str(b, " '"); b_str(b, clang_getCString(sp)); b_str(b, "'"); }
	clang_disposeString(sp);
	CXType t = clang_getCursorType(s.best);
	if (t.kind != CXType_Invalid) { b_str(b, " of type "); b_cx(b, clang_getTypeSpelling(t)); }
	b_str(b, ARROW);
	b_cx(b, clang_getCursorSpelling(s.best));
	add_referenced(b, s.best);
}

/* ---- code completion ---- */
static void free_items(void) {
	for (int i = 0; i < nitems; i++) { free(items[i].text); free(items[i].desc); free(items[i].typed); }
	free(items); items = NULL; nitems = 0;
	free(shown); shown = NULL; nshown = 0;
}

/* text: what to insert, placeholders as '<...>', optional parts left out;
   desc: one line with the result type and every part, optional ones in [ ] */
static void render(CXCompletionString cs, Buf *text, Buf *desc, Buf *typed) {
	unsigned n = clang_getNumCompletionChunks(cs);
	for (unsigned i = 0; i < n; i++) {
		enum CXCompletionChunkKind k = clang_getCompletionChunkKind(cs, i);
		if (k == CXCompletionChunk_Optional) {
			if (desc) {
				b_str(desc, "[");
				render(clang_getCompletionChunkCompletionString(cs, i), NULL, desc, NULL);
				b_str(desc, "]");
			}
			continue;
		}
		CXString s = clang_getCompletionChunkText(cs, i);
		const char *t = clang_getCString(s);
		if (!t) t = "";
		switch (k) {
		case CXCompletionChunk_ResultType:
			if (desc) { b_str(desc, t); b_str(desc, " "); }
			break;
		case CXCompletionChunk_Informative:
		case CXCompletionChunk_CurrentParameter:
			if (desc) b_str(desc, t);
			break;
		case CXCompletionChunk_Placeholder:
			if (text) { b_str(text, "'<"); b_str(text, t); b_str(text, ">'"); }
			if (desc) b_str(desc, t);
			break;
		case CXCompletionChunk_VerticalSpace:
			if (text) b_str(text, "\n");
			if (desc) b_str(desc, " ");
			break;
		case CXCompletionChunk_TypedText:
			if (typed) b_str(typed, t);
			/* fall through */
		default:
			if (text) b_str(text, t);
			if (desc) b_str(desc, t);
		}
		clang_disposeString(s);
	}
}

static int item_cmp(const void *x, const void *y) {
	const Item *a = x, *b = y;
	int r = sort_on ? strcasecmp(a->typed, b->typed) : (int)a->priority - (int)b->priority;
	if (!r) r = sort_on ? (int)a->priority - (int)b->priority : strcasecmp(a->typed, b->typed);
	if (!r) r = strcmp(a->typed, b->typed);
	return r ? r : strcmp(a->desc, b->desc);
}

static void complete(void) {
	free_items();
	if (!ensure_tu()) return;
	struct CXUnsavedFile *u = unsaved_list();
	CXCodeCompleteResults *res = clang_codeCompleteAt(tu, cur_name, caret_line, caret_col, u, nfiles,
		clang_defaultCodeCompleteOptions());
	free(u);
	if (!res) return;
	items = calloc(res->NumResults ? res->NumResults : 1, sizeof *items);
	for (unsigned i = 0; i < res->NumResults; i++) {
		CXCompletionString cs = res->Results[i].CompletionString;
		enum CXAvailabilityKind av = clang_getCompletionAvailability(cs);
		if (av == CXAvailability_NotAvailable || av == CXAvailability_NotAccessible) continue;
		Buf text = {0}, desc = {0}, typed = {0};
		render(cs, &text, &desc, &typed);
		if (!typed.n) { free(text.p); free(desc.p); free(typed.p); continue; }
		Item *it = &items[nitems++];
		it->text = b_take(&text);
		it->desc = b_take(&desc);
		it->typed = b_take(&typed);
		it->priority = clang_getCompletionPriority(cs);
	}
	clang_disposeCodeCompleteResults(res);
	qsort(items, nitems, sizeof *items, item_cmp);
	shown = calloc(nitems ? nitems : 1, sizeof *shown);
}

/* ---- the natives ---- */
JNIEXPORT void JNICALL Java_org_melralin_ClangAPI_putenv(JNIEnv *env, jclass cls, jstring pairs) {
	char *s = from_java(env, pairs), *eq = strchr(s, '=');
	if (eq && eq != s) {
		*eq = 0;
		setenv(s, eq + 1, 1);
		need_parse = 1;
	}
	free(s);
}

JNIEXPORT void JNICALL Java_org_melralin_ClangAPI_updateOption(JNIEnv *env, jclass cls, jobjectArray options) {
	for (int i = 0; i < nargs; i++) free(args[i]);
	free(args);
	nargs = options ? (*env)->GetArrayLength(env, options) : 0;
	args = calloc(nargs ? nargs : 1, sizeof *args);
	for (int i = 0; i < nargs; i++) {
		jstring s = (*env)->GetObjectArrayElement(env, options, i);
		args[i] = from_java(env, s);
		(*env)->DeleteLocalRef(env, s);
	}
	need_parse = 1;
}

JNIEXPORT void JNICALL Java_org_melralin_ClangAPI_updateFileCode(JNIEnv *env, jclass cls, jstring jname,
		jstring jcode, jboolean isFirst) {
	char *name = from_java(env, jname), *code = from_java(env, jcode);
	int i;
	for (i = 0; i < nfiles && strcmp(files[i].name, name); i++) {}
	if (i == nfiles) {
		files = realloc(files, ++nfiles * sizeof *files);
		files[i].name = strdup(name);
		files[i].code = NULL;
	}
	free(files[i].code);
	files[i].code = code;
	free(cur_name);
	cur_name = name;
	/* a header is analysed inside the current unit only when that unit includes it */
	if (isFirst || !tu || !main_name || !clang_getFile(tu, cur_name)) {
		free(main_name);
		main_name = strdup(cur_name);
	}
	need_reparse = 1;
	ensure_tu();
}

JNIEXPORT jstring JNICALL Java_org_melralin_ClangAPI_updatePosition(JNIEnv *env, jclass cls, jint line,
		jint column, jint kind) {
	Buf b = {0};
	if (kind == 0 && column > 0) {          /* caret, and completion there when asked for */
		caret_line = line; caret_col = column;
		has_end = 0;
		want_complete = 1;
	} else if (kind == 1) {                  /* end of a range */
		end_line = line; end_col = column;
		has_end = 1;
	} else if (kind == 0) {                  /* (command, 0, 0) */
		switch (line) {
		case 14: sort_on = 1; break;
		case 15: sort_on = 0; break;
		case 16: skip_ranges = 1; break;
		case 17: skip_ranges = 0; break;
		case 3: case 4: case 5: case 6: case 7: {
			int end_set = has_end;
			if (line == 5 || line == 7) { want_complete = 0; has_end = 0; } /* the caret was theirs */
			if (!ensure_tu()) break;
			CXFile f = cur_f;
			if (line == 3) diagnostics(&b);
			else if (line == 4) clang_visitChildren(clang_getTranslationUnitCursor(tu), names_visitor, &b);
			else if (line == 6) {
				Inclusions in = { NULL, 0, &b };
				clang_getInclusions(tu, inclusion_visitor, &in);
				free(in.v);
			} else if (line == 7) {
				selection(&b, end_set);
			} else if (f) {
				int col = caret_col - (after_name(caret_line, caret_col) ? 1 : 0);
				add_referenced(&b, clang_getCursor(tu, clang_getLocation(tu, f, caret_line, col)));
				if (!b.n) add_included_at_caret(&b);
			}
			break;
		}
		}
	}
	return take_java(env, &b);
}

JNIEXPORT jint JNICALL Java_org_melralin_ClangAPI_setFilterString(JNIEnv *env, jclass cls, jstring filter,
		jboolean isChanged) {
	if (want_complete) {
		want_complete = 0;
		complete();
	}
	char *prefix = from_java(env, filter);
	size_t n = strlen(prefix);
	nshown = 0;
	for (int i = 0; i < nitems; i++)
		if (strncasecmp(items[i].typed, prefix, n) == 0) shown[nshown++] = i;
	free(prefix);
	return nshown;
}

JNIEXPORT jstring JNICALL Java_org_melralin_ClangAPI_getString(JNIEnv *env, jclass cls, jint index) {
	Buf b = {0};
	if (index >= 0 && index < nshown) {
		Item *it = &items[shown[index]];
		b_str(&b, it->text);
		b_str(&b, ARROW);
		b_str(&b, it->desc);
	}
	return take_java(env, &b);
}

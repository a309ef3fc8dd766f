// Stand-in for r8's SynthesizedClassV2 marker (com.android.tools:r8 on Maven Central lacks it): only
// what the two desugared Java files in src/main/java use.
package com.android.tools.r8.annotations;

public @interface SynthesizedClassV2 { int kind(); String versionHash(); }

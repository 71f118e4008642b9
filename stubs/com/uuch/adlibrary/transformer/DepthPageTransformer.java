// Stand-in for the ad display library's page effect (com.uuch.adlibrary.transformer), which is
// not served: the stand-in's one-ad dialog has no pages to animate.
package com.uuch.adlibrary.transformer;

public class DepthPageTransformer {
}

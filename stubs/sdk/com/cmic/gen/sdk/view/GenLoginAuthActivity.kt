/*
 * Stand-in for China Mobile's carrier auth page that JVerification bundles; the stand-in
 * SDK opens the China Telecom page (CtLoginActivity), this one is only the type the app checks.
 */
package com.cmic.gen.sdk.view

import cn.jiguang.verifysdk.CtLoginActivity

class GenLoginAuthActivity : CtLoginActivity()

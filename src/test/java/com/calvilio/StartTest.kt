package com.calvilio

import com.facebook.imagepipeline.core.ImagePipelineFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun mainApplicationStartsWithItsImagePipelineAndHandsReactNativeEveryPackage() {
    val host = StandInReactHost.launch()

    // MainApplication.onCreate ran FrescoImagePipeline, so its settings are the ones in force.
    assertEquals(256, ImagePipelineFactory.getInstance().bitmapCountingMemoryCache.memoryCacheParams.maxCacheEntries)

    val modules = host.modules.map { it.name }
    assertEquals(listOf("RivoOrientation", "RivoTvKeys", "RivoSpeech"), modules.filter { it.startsWith("Rivo") })
    val managers = host.managers.map { it.name }
    assertEquals(
      setOf(
        "RivoRowList", "RivoFocusGrid", "RivoPanelList", "RivoEpgDay", "RivoLiveGroupList",
        "RivoLiveChannelList", "RivoMediaRail", "RivoNavRail", "RivoFixtureBoard", "RivoCountryGrid",
        "RivoCrestRail",
      ),
      managers.filter { it.startsWith("Rivo") }.toSet(),
    )
    // React Native's own core package comes first, from the autolinked PackageList.
    assertEquals("RCTView", managers.first { it == "RCTView" })
  }
}

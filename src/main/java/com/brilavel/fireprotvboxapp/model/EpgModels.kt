package com.brilavel.fireprotvboxapp.model

data class LiveStreamModel(val name: String, val epgChannelId: String?, val streamUrl: String?)

/** A programme of the epg table; start and stop in epoch milliseconds. */
data class EpgProgrammeModel(val start: Long, val stop: Long, val title: String)

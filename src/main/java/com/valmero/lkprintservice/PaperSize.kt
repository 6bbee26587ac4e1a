package com.valmero.lkprintservice

/**
 * A paper size of a printer driver, as the page reports it; width and height in 0.1 mm.
 */
class PaperSize(val id: Int, val name: String, val width01mm: Int, val height01mm: Int)

package pl.selrobex.ui

import androidx.activity.result.contract.ActivityResultContracts

/**
 * Nagranie filmiku aparatem do podanego Uri (MediaStore.ACTION_VIDEO_CAPTURE z EXTRA_OUTPUT);
 * wynik true, gdy aparat zgłosił zapis.
 */
typealias RecordVideo = ActivityResultContracts.CaptureVideo

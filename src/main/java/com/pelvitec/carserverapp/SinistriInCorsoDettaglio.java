package com.pelvitec.carserverapp;

/**
 * Detail of an open claim (prefs SxDettt/IdSinistro), for levels 1 and 2: the archived claim's
 * screen, where the user also adds photos with the camera and sends the new ones (Invia).
 */
public class SinistriInCorsoDettaglio extends SinistriArchiviatiDettaglio {
	{
		inCorso = true;
	}
}

/*
 * API client that is also a ServiceConnection, so binding callbacks reach it directly.
 */
package app.apiclient;

import android.content.ServiceConnection;

import api.ApiClient;

public abstract class BoundServiceClient implements ApiClient, ServiceConnection {}

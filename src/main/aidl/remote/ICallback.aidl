package remote;

import android.os.Bundle;

interface ICallback {
    void send(int resultCode, in Bundle resultData);
}

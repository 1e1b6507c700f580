/* The encryption engine and the encrypt, open, decrypt and search jobs */

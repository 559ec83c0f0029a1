Feature: Secret

  Scenario: Reading a decrypted setting
    Then the setting "db.password" is "s3cret"
